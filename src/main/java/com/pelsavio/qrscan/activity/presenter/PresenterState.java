/*
 * Declares an abstract class that has no members of its own.
 */
package com.pelsavio.qrscan.activity.presenter;

public abstract class PresenterState {
}
