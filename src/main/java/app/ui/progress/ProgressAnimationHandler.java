/*
 * Drives a circular progress view's spinning and value animations as a state machine on the main
 * thread. Each message carries a code in what: 0 starts spinning, 1 ends spinning, 2 jumps
 * straight to a value, 3 animates toward one, and 4 is the per-frame tick. handleMessage picks a
 * branch from the view's animationState and that code, writes the view's value, arc length and
 * angle fields, and reports state changes to the view's stateListener. It requeues code 4 each
 * frame until IDLE, which ignores ticks, is reached. The start and end methods set the shared
 * sweep timing that the tick branches read.
 */
package app.ui.progress;

import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.syrolix.lib_classicboy.view.circleprogress.AnimationMsg;
import com.syrolix.lib_classicboy.view.circleprogress.CircleProgressView;

import java.lang.ref.WeakReference;

public class ProgressAnimationHandler extends Handler {

    /**
     * Weak so queued messages do not keep the view alive; once the view is collected,
     * handleMessage drops every message.
     */
    public final WeakReference<CircleProgressView> viewRef;

    //region anim properties
    public TimeInterpolator decelerator = new DecelerateInterpolator();
    /**
     * Eases value changes in animateValue; at t = 0.5 it gives 0.5, moving slowly at both ends.
     */
    public TimeInterpolator accelerator = new AccelerateDecelerateInterpolator();

    /**
     * Start time, arc length at that moment (startSweep) and duration in ms of the current
     * arc-length easing. startSpinning, endSpinning and startValueAnimation set them, and the tick
     * branches read them.
     */
    public long sweepStartTime;
    /**
     * When the current value animation began; the origin of t in animateValue.
     */
    public long animStartTime;

    public double sweepDuration;
    public float startSweep;

    /**
     * Uptime at the start of the latest handled message. Each reschedule subtracts the time since
     * then from frameDelayMillis, so ticks stay about one frame apart despite handling cost.
     */
    public long lastMessageTime = 0;
    //endregion
    public ProgressAnimationHandler(CircleProgressView view) {
        // The main looper makes handleMessage run on the UI thread, where view fields are changed
        // and invalidate is called.
        super(view.getContext().getMainLooper());
        this.viewRef = new WeakReference<CircleProgressView>(view);
    }

    /**
     * animation by value update
     *
     * @return animation stopped
     */
    public final boolean animateValue(CircleProgressView view) {
        // t is elapsed time over animationDuration, clamped to 1. Example: from 20 to 80 over 1000
        // ms, at 500 ms t is 0.5, the interpolator gives 0.5, and currentValue becomes 50. The
        // method returns true once t reaches 1.
        float t = (float) ((double) (System.currentTimeMillis() - animStartTime) / (double) view.animationDuration);
        t = t > 1.0f ? 1.0f : t;
        float interpolatedRelativeTime = accelerator.getInterpolation(t);

        // The distance traveled between the start and end values, inclusive of the
        // interpolator results for this animation frame.
        float deltaValue = (view.valueTo - view.valueFrom) * interpolatedRelativeTime;
        view.currentValue = view.valueFrom + deltaValue;

        // Decide whether animation should continue
        return t >= 1f;
    }

    //show arc with value
    //region animVal
    public final void startValueAnimation(CircleProgressView view, Message message) {
        // Used while spinning: the value animation waits for the spinner to finish its turn, then
        // runs from 0 to obj[1]; obj[0] is not read.
        ProgressState newState = ProgressState.END_SPINNING_START_ANIMATING;
        view.animationState = newState;
        if (view.stateListener != null) {
            view.stateListener.onStateChanged(newState);
        }
        view.valueFrom = 0.0f;
        view.valueTo = ((float[]) message.obj)[1];

        sweepStartTime = System.currentTimeMillis();
        // The arc's current length is where the END_SPINNING_START_ANIMATING ticks start shrinking
        // it; sweepDuration keeps its earlier value.
        startSweep = view.spinBarLength;

        // The delay subtracts time already spent since lastMessageTime; for example,
        // frameDelayMillis 10 with 3 ms spent gives 7 ms.
        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
    }
    //endregion animVal

    //region spin
    public final void startSpinning(CircleProgressView view) {
        ProgressState newState = ProgressState.SPINNING;
        view.animationState = newState;
        if (view.stateListener != null) {
            view.stateListener.onStateChanged(newState);
        }

        // The spin starts from the arc of the current value in degrees: maxValue 100 and
        // currentValue 25 give 90.
        view.spinnerDegree = view.spinBarLength = (360f / view.maxValue) * view.currentValue;

        sweepStartTime = System.currentTimeMillis();
        startSweep = view.spinBarLength;
        // Time to ease the arc toward spinBarLengthOrig: 42° at spinSpeed 2.8 is 15 frames, times
        // 10 ms times 2, giving 300 ms.
        sweepDuration = ((view.spinBarLengthOrig / view.spinSpeed) * view.frameDelayMillis * 2.0f);

        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
    }


    public final void endSpinning(CircleProgressView view) {
        // Shrink time comes from the current length at the same rate, so 42° at 2.8 per 10 ms
        // frame again gives 300 ms.
        sweepDuration = ((view.spinBarLength / view.spinSpeed) * view.frameDelayMillis * 2.0f);
        sweepStartTime = System.currentTimeMillis();
        startSweep = view.spinBarLength;
    }

    public final void finishValueAnimation(Message message, CircleProgressView view) {
        // valueFrom keeps the previous target while the value jumps to obj[0] with no animation;
        // pending ticks then stop because IDLE ignores them.
        view.valueFrom = view.valueTo;
        view.currentValue = view.valueTo = ((float[]) message.obj)[0];
        ProgressState newState = ProgressState.IDLE;
        view.animationState = newState;
        if (view.stateListener != null) {
            view.stateListener.onStateChanged(newState);
        }
        view.invalidate();
    }
    //endregion spin

    @Override
    public void handleMessage(Message msg) {
        CircleProgressView view = this.viewRef.get();
        if (view == null) {
            return;
        }
        // while view is available
        final int msgState = AnimationMsg.values()[msg.what].ordinal();

        if (msgState == 4) {
            // Drops other queued ticks so only one tick chain runs, even when start messages have
            // queued extra ones.
            removeMessages(4);
        }

        lastMessageTime = SystemClock.uptimeMillis();

        switch (view.animationState) {
            case IDLE:
                switch (msgState) {
                    case 0:
                        startSpinning(view);
                        break;

                    case 2:
                        finishValueAnimation(msg, view);
                        break;

                    // Animates from obj[0] to obj[1] and starts the tick chain.
                    case 3:
                        float[] values = (float[]) msg.obj;
                        view.valueFrom = values[0];
                        view.valueTo = values[1];
                        animStartTime = System.currentTimeMillis();
                        ProgressState newState = ProgressState.ANIMATING;
                        view.animationState = newState;
                        if (view.stateListener != null) {
                            view.stateListener.onStateChanged(newState);
                        }
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        break;

                    // Nothing is rescheduled here, so the tick chain ends in IDLE.
                    case 4:
                        removeMessages(4);
                        break;

                    default:
                        break;
                }
                break;

            case SPINNING:
                switch (msgState) {
                    // Ending the spin shrinks the arc to nothing; endSpinning restarts the sweep
                    // timing from the current length.
                    case 1:
                        ProgressState newState = ProgressState.END_SPINNING;
                        view.animationState = newState;
                        endSpinning(view);
                        if (view.stateListener != null) {
                            view.stateListener.onStateChanged(view.animationState);
                        }
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        break;

                    case 2:
                        finishValueAnimation(msg, view);
                        break;

                    // A value that arrives mid-spin waits for the current turn to finish.
                    case 3:
                        startValueAnimation(view, msg);
                        break;

                    case 4:
                        // Spin mode
                        float diff = (view.spinBarLength - view.spinBarLengthOrig);
                        float percent = (float) ((double) (System.currentTimeMillis() - sweepStartTime) / sweepDuration);
                        percent = percent > 1.0f ? 1.0f : percent;

                        float interpolatedRelativeTime = decelerator.getInterpolation(percent);
                        if (Math.abs(diff) < 1.0f) {
                            view.spinBarLength = view.spinBarLengthOrig;
                        } else if (view.spinBarLength < view.spinBarLengthOrig) {
                            view.spinBarLength = startSweep + ((view.spinBarLengthOrig - startSweep) * interpolatedRelativeTime);
                        } else {
                            view.spinBarLength = startSweep - ((startSweep - view.spinBarLengthOrig) * interpolatedRelativeTime);
                        }

                        // The angle advances spinSpeed per frame and restarts at 0 after passing
                        // 360.
                        view.spinnerDegree += view.spinSpeed;
                        if (view.spinnerDegree > 360f) {
                            view.spinnerDegree = 0f;
                        }
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));

                        view.invalidate();
                        break;

                    default:
                        break;
                }
                break;

            case END_SPINNING:
                switch (msgState) {
                    // Resumes spinning with the sweep timing that endSpinning set, without
                    // restarting it.
                    case 0:
                        ProgressState newState = ProgressState.SPINNING;
                        view.animationState = newState;
                        if (view.stateListener != null) {
                            view.stateListener.onStateChanged(newState);
                        }
                        // Spin mode
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        break;

                    case 2:
                        finishValueAnimation(msg, view);
                        break;

                    case 3:
                        startValueAnimation(view, msg);
                        break;

                    case 4:
                        // The arc shrinks from startSweep toward 0: 42° halfway has 0.75 removed,
                        // leaving 10.5. Below 0.01 the state becomes IDLE, and the next tick ends
                        // the chain.
                        float percent = (float) ((double) (System.currentTimeMillis() - sweepStartTime) / sweepDuration);
                        percent = percent > 1.0f ? 1.0f : percent;

                        float interpolatedRelativeTime = decelerator.getInterpolation(percent);
                        view.spinBarLength = startSweep * (1.0f - interpolatedRelativeTime);
                        view.spinnerDegree += view.spinSpeed;
                        if (view.spinBarLength < 0.01f) {
                            ProgressState newState2 = ProgressState.IDLE;
                            view.animationState = newState2;
                            if (view.stateListener != null) {
                                view.stateListener.onStateChanged(newState2);
                            }
                        }
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        view.invalidate();
                        break;

                    default:
                        break;
                }
                break;

            case END_SPINNING_START_ANIMATING:
                switch (msgState) {
                    case 0:
                        // The flag is cleared so that a later animation starts again in phase one.
                        view.animatingAfterSpin = false;
                        startSpinning(view);
                        break;

                    case 2:
                        view.animatingAfterSpin = false;
                        finishValueAnimation(msg, view);
                        break;

                    case 3:
                        // Only the target changes; the animation still starts from 0.
                        float[] values = (float[]) msg.obj;
                        view.valueFrom = 0.0f;
                        view.valueTo = values[1];
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        break;

                    case 4:
                        // Spin mode
                        if ((view.spinBarLength > view.spinBarLengthOrig) && !view.animatingAfterSpin) {
                            float percent = (float) ((double) (System.currentTimeMillis() - sweepStartTime) / sweepDuration);
                            percent = percent > 1.0f ? 1.0f : percent;
                            float interpolation = 1.0f - decelerator.getInterpolation(percent);
                            view.spinBarLength = interpolation * startSweep;
                        }

                        view.spinnerDegree += view.spinSpeed;
                        // Passing 360° ends phase one. Value animation time starts now,
                        // endSpinning restarts the shrink from the current length, and the
                        // listener hears START_ANIMATING_AFTER_SPINNING, which is reported but
                        // never stored in animationState.
                        if ((view.spinnerDegree > 360f) && !view.animatingAfterSpin) {
                            animStartTime = System.currentTimeMillis();
                            view.animatingAfterSpin = true;
                            endSpinning(view);
                            if (view.stateListener != null) {
                                view.stateListener.onStateChanged(ProgressState.START_ANIMATING_AFTER_SPINNING);
                            }
                        }

                        // Phase two: the angle is pinned at 360 while the arc shrinks and the
                        // value grows from 0 toward valueTo.
                        if (view.animatingAfterSpin) {
                            view.spinnerDegree = 360f;
                            view.spinBarLength -= view.spinSpeed;
                            animateValue(view);
                            float percent = (float) ((double) (System.currentTimeMillis() - sweepStartTime) / sweepDuration);
                            percent = percent > 1.0f ? 1.0f : percent;
                            float interpolation = 1.0f - decelerator.getInterpolation(percent);
                            view.spinBarLength = interpolation * startSweep;
                        }

                        // Once the arc is nearly gone, ANIMATING continues the same value
                        // animation, since animStartTime is kept, and the arc length returns to
                        // its normal value.
                        if (view.spinBarLength < 0.1) {
                            ProgressState newState = ProgressState.ANIMATING;
                            view.animationState = newState;
                            if (view.stateListener != null) {
                                view.stateListener.onStateChanged(newState);
                            }

                            view.invalidate();

                            view.animatingAfterSpin = false;
                            view.spinBarLength = view.spinBarLengthOrig;
                        } else {
                            view.invalidate();
                        }
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        break;

                    default:
                        break;
                }
                break;

            case ANIMATING:
                switch (msgState) {
                    case 0:
                        startSpinning(view);
                        break;

                    case 2:
                        finishValueAnimation(msg, view);
                        break;

                    case 3:
                        // Retargets mid-animation by restarting the clock from the value shown
                        // now, so nothing jumps; the running tick chain carries the change.
                        animStartTime = System.currentTimeMillis();
                        view.valueFrom = view.currentValue;
                        view.valueTo = ((float[]) msg.obj)[1];
                        break;

                    case 4:
                        // When t reaches 1 the value snaps to valueTo and the state becomes IDLE;
                        // the tick scheduled below then ends the chain.
                        if (animateValue(view)) {
                            ProgressState newState = ProgressState.IDLE;
                            view.animationState = newState;
                            if (view.stateListener != null) {
                                view.stateListener.onStateChanged(newState);
                            }
                            view.currentValue = view.valueTo;
                        }
                        sendEmptyMessageDelayed(4, view.frameDelayMillis - (SystemClock.uptimeMillis() - lastMessageTime));
                        view.invalidate();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
