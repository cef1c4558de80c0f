package schedulers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import h8.e_2;
import h8.g_2;

import java.util.concurrent.TimeUnit;

import o8.d_2;

import q8.c_2;

import rx.exceptions.OnErrorNotImplementedException;

class HandlerScheduler extends e_2 {
    private final Handler handler;

    static class HandlerWorker extends e_2.a_2 {
        private final i8.b_2 hook = i8.a_2.a().b();
        private final Handler handler;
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
            this.handler.removeCallbacksAndMessages(this);
        }

        @Override
        public g_2 a(k8.a_2 action) {
            // A zero delay still posts to the looper, so the action never runs inline on the
            // calling thread.
            return b(action, 0, TimeUnit.MILLISECONDS);
        }

        public g_2 b(k8.a_2 action, long delay, TimeUnit timeUnit) {
            if (this.unsubscribed) {
                return c_2.b();
            }
            HandlerAction handlerAction = new HandlerAction(this.hook.c(action), this.handler);
            Message message = Message.obtain(this.handler, handlerAction);
            // Tags the message with this worker so removeCallbacksAndMessages(this) in unsubscribe
            // drops it.
            message.obj = this;
            this.handler.sendMessageDelayed(message, timeUnit.toMillis(delay));
            // Unsubscribe may run on another thread after the first check; in that case the posted
            // action is withdrawn here.
            if (!this.unsubscribed) {
                return handlerAction;
            }
            this.handler.removeCallbacks(handlerAction);
            return c_2.b();
        }
    }

    static final class HandlerAction implements Runnable, g_2 {
        private final k8.a_2 action;
        private final Handler handler;
        private volatile boolean unsubscribed;

        HandlerAction(k8.a_2 action, Handler handler) {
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
                d_2.b().a().a(illegalStateException);
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, illegalStateException);
            }
        }

        @Override
        public void unsubscribe() {
            this.unsubscribed = true;
            // Removes only this pending runnable. An action already running is not interrupted.
            this.handler.removeCallbacks(this);
        }
    }

    HandlerScheduler(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public e_2.a_2 a() {
        // Workers share one Handler, so unsubscribing a worker removes only its own tagged
        // messages.
        return new HandlerWorker(handler);
    }
}
