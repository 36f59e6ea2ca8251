package ru.zenrenix.taxophone.utils.animation_utils.steps;

import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

/**
 * Класс для управления воспроизведением анимации
 */
public class StepsRunner
{
    private final RunState state = new RunState();
    /**
     * False while a run is in progress; start() calls made meanwhile are dropped, not queued.
     */
    private       boolean  idle  = true;


    /**
     * Состояние, хранящее ссылки на объекты, которые нужны для запуска анимации,
     * и коллбэк завершения анимации
     */
    private static class RunState
    {
        private Queue<AnimationStep>                 first;
        private Queue<AnimationStep>                 second;
        private PropertyAnimator.FinishCallback callback;

        // Очистить
        private void clear()
        {
            first = null;
            second = null;
            callback = null;
        }

        // Выполнить коллбэк
        private void runCallback()
        {
            if (callback != null) {
                callback.onFinished();
            }
        }

        // Если первая очередь пуста (или отсутствует)
        private boolean isFirstEmpty()
        {
            // A null queue counts as empty, so it never holds back the final callback.
            return first != null ? first.isEmpty() : true;
        }

        // Если вторая очередь пуста (или отсутствует)
        private boolean isSecondEmpty()
        {
            return second != null ? second.isEmpty() : true;
        }

        // Сохранить данные запуска анимации
        private void assign(Queue<AnimationStep> first, Queue<AnimationStep> second, PropertyAnimator.FinishCallback call)
        {
            this.first = first;
            this.second = second;
            callback = call;
        }
    }

    /**
     * Counts one finished animator; only the last one of the step fires the listener, resets the
     * counter and advances the queue.
     */
    private void finishStep(AnimationStep step, Queue<AnimationStep> queue, int size)
    {
        step.increment();
        if (step.getCount() == size) {
            if (step.getListener() != null) {
                step.getListener().onFinished();
            }
            // Reset comes before poll so the step can be reused; the listener runs while the step
            // is still at the head.
            step.reset();
            queue.poll();
            startNext(queue);
        }
    }

    /**
     * Запуск следующего шага очереди.
     * Если шагов больше нет и обе очереди пусты - выполняет коллбэк завершения
     *
     * @param queue Очерель шагов анимации
     **/
    private void startNext(Queue<AnimationStep> queue)
    {
        // peek, not poll: the step stays at the head until all its animators report back.
        AnimationStep step = queue.peek();
        while (step != null && (step.getAnimators() == null || step.getAnimators().isEmpty())) {
            if (step.getListener() != null) {
                step.getListener().onFinished();
            }
            queue.poll();
            step = queue.peek();
        }
        if (step != null) {
            runStep(step, queue);
        }
        else if (state.isFirstEmpty() && state.isSecondEmpty()) {
            // The callback runs before idle is set back, so a start() called from inside it is
            // ignored.
            state.runCallback();
            state.clear();
            idle = true;
        }
    }

    /**
     * Выполнить шаг анимации
     *
     * @param step  Шаг анимации
     * @param queue Очерель шагов анимации
     **/
    private void runStep(final AnimationStep step, final Queue<AnimationStep> queue)
    {
        // Captured once; every finish callback compares against this size, null entries included.
        final int count = step.getAnimators().size();
        for (int i = 0; i < count; i++) {
            PropertyAnimator animator = step.getAnimators().get(i);
            if (animator != null) {
                // Replaces any earlier finish callback on the animator, so one animator must not
                // sit in two running steps.
                animator.setFinishCallback(() -> onStepFinished(step, queue, count));
                animator.animateForward();
            }
            else {
                // A null animator counts as finished at once; a step made only of nulls completes
                // synchronously inside this loop.
                finishStep(step, queue, count);
            }
        }
    }

    /**
     * Ответка на завершение шага анимации.
     * Обновляет состояния шагов, выполняет слушателей,
     * запускает последующие шаги, если такие есть
     *
     * @param step  Шаг анимации
     * @param queue Очерель шагов анимации
     * @param count Кол-во аниматоров, сколько их есть
     **/
    private void onStepFinished(AnimationStep step, Queue queue, int count)
    {
        finishStep(step, queue, count);
    }

    /**
     * Запуск анимации из состояния
     *
     * @param one        Одна очередь шагов анимации, которая идет параллельно со второй
     * @param two        Другая очередь шагов анимации, которая идет параллельно с первой
     * @param onFinished Коллбэк, выполняющийся по завершении всех шагов обеих очередей
     **/
    public void start(Queue<AnimationStep> one, Queue<AnimationStep> two, PropertyAnimator.FinishCallback onFinished)
    {
        // Both queues must be non-null, though either may be empty; with both empty the callback
        // runs synchronously inside this call.
        if (one != null && two != null && idle) {
            idle = false;
            state.assign(one, two, onFinished);
            startNext(one);
            startNext(two);
        }
    }
}
