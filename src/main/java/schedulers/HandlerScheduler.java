/*
 * Runs RxJava work on an Android Handler bound to one Looper: createWorker hands out workers that
 * share the scheduler's Handler, and each scheduled action is wrapped in a HandlerAction posted as
 * a delayed Message. A worker tags its messages with itself, so unsubscribing it drops all of its
 * pending ones, while a single HandlerAction can be cancelled on its own. Errors thrown by an
 * action are reported to the RxJava error handler and then to the thread's uncaught-exception
 * handler.
 */
package schedulers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import rx.Scheduler;
import rx.Subscription;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.functions.Action0;

import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaPlugins;

import rx.subscriptions.Subscriptions;

import rx.exceptions.OnErrorNotImplementedException;

class HandlerScheduler extends Scheduler {
    private final Handler handler;

    static class HandlerWorker extends Scheduler.Worker {
        /**
         * Lets a registered RxAndroid hook wrap each action before it is posted.
         */
        private final RxAndroidSchedulersHook hook = RxAndroidPlugins.getInstance().getSchedulersHook();
        private final Handler handler;
        /**
         * Volatile so that an unsubscribe on another thread is seen by schedule.
         */
        private volatile boolean unsubscribed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public boolean isUnsubscribed() {
            return this.unsubscribed;
        }

        @Override
        public void unsubscribe() {
            this.unsubscribed = true;
            // Passing the worker as token removes every callback and message whose obj is this
            // worker, which is everything it scheduled.
            this.handler.removeCallbacksAndMessages(this);
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        public Subscription schedule(Action0 action, long delay, TimeUnit timeUnit) {
            if (this.unsubscribed) {
                return Subscriptions.unsubscribed();
            }
            HandlerAction handlerAction = new HandlerAction(this.hook.onSchedule(action), this.handler);
            Message message = Message.obtain(this.handler, handlerAction);
            // Tagging the message with the worker is what lets unsubscribe remove it by token.
            message.obj = this;
            this.handler.sendMessageDelayed(message, timeUnit.toMillis(delay));
            // Re-checks after posting: if unsubscribe ran in between, the just-posted action is
            // removed and a dead subscription is returned.
            if (!this.unsubscribed) {
                return handlerAction;
            }
            this.handler.removeCallbacks(handlerAction);
            return Subscriptions.unsubscribed();
        }
    }

    static final class HandlerAction implements Runnable, Subscription {
        private final Action0 action;
        private final Handler handler;
        private volatile boolean unsubscribed;

        HandlerAction(Action0 action, Handler handler) {
            this.action = action;
            this.handler = handler;
        }

        @Override
        public boolean isUnsubscribed() {
            return this.unsubscribed;
        }

        @Override
        public void run() {
            try {
                this.action.call();
            } catch (Throwable throwable) {
                IllegalStateException illegalStateException;
                if (throwable instanceof OnErrorNotImplementedException) {
                    illegalStateException = new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", throwable);
                } else {
                    illegalStateException = new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", throwable);
                }
                RxJavaPlugins.getInstance().getErrorHandler().handleError(illegalStateException);
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, illegalStateException);
            }
        }

        @Override
        public void unsubscribe() {
            this.unsubscribed = true;
            // Removes only this action's callback and leaves the worker's other scheduled actions
            // in place.
            this.handler.removeCallbacks(this);
        }
    }

    HandlerScheduler(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(handler);
    }
}
