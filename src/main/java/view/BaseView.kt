package view

/**
 * What every presenter's screen is. Presenters hold it weakly and cast it to their screen's own
 * view interface.
 */
interface BaseView
