package ru.zenrenix.taxophone.utils.animation_utils.status;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsBase;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

/**
 * Класс для анимации переходов между различными состояниями status activity
 */
public class StatusAnimator extends StepsBase
{
    /**
     * Верхний, средний и нижний контейнеры
     */
    private final ViewGroup topContainer;
    private final ViewGroup middleContainer;
    private final ViewGroup bottomContainer;

    /**
     * Полупрозрачное затемнение фона
     */
    private final View backgroundView;

    // Запомненная высота верхнего контейнера
    private int topContainerHeight;

    // Запомненная высота среднего контейнера
    private int middleHeight;

    /**
     * parent must contain all four views under these ids. Queue building reads child 0 of each
     * container, and getChildAt(0) is null for an empty group, so each container needs content by
     * then.
     */
    public StatusAnimator(ViewGroup parent)
    {
        // super() reads application resources, so TaxophoneApplication.instance() must already be
        // available.
        super();

        topContainer = (ViewGroup) parent.findViewById(R.id.top_container);
        middleContainer = (ViewGroup) parent.findViewById(R.id.middle_container);
        bottomContainer = (ViewGroup) parent.findViewById(R.id.bottom_container);
        backgroundView = parent.findViewById(R.id.transparent_black_background);
    }

    /**
     * Создание шагов анимации для режима NONE
     *
     * @param finish Колбэки, сработаюшие по завершении отдельных частей (шагов) анимации
     * @return Очерель шагов анимации
     **/
    private Queue<AnimationStep> buildDefaultQueue(List<PropertyAnimator.FinishCallback> finish)
    {
        // Three steps: fade out all contents, collapse the middle (re-expanding the top if
        // needed), fade in top and bottom. Middle content stays at alpha 0, since the middle ends
        // at height 0.
        Queue<AnimationStep> defaultQueue = new LinkedList<>();

        // Шаг скрытия содержимого контейнеров
        List<PropertyAnimator> step = new ArrayList<>();

        // Содержимое верхнего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1,
                                                      0, 150
                                                     ));

        // Содержимое среднего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(middleContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1,
                                                      0, 150
                                                     ));

        // Содержимое нижнего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1,
                                                      0, 150
                                                     ));

        // Добавляем шаг
        defaultQueue.offer(new AnimationStep(step, getStep(finish, 0)));

        // Шаг изменения высоты контейнеров
        step = new ArrayList<>();
        {
            // Если верхний контейнер свернут - разворачиваем его до запомненной высоты
            if (topContainer.getMeasuredHeight() == 0 && topContainerHeight > 0) {
                // The top is re-expanded only when it is collapsed now and an earlier ATTRS build
                // remembered a height; otherwise it keeps its size.
                step.add(
                        ViewAnimUtils.createPropertyAnimator(topContainer,
                                                             ViewAnimUtils.AnimatedProperty.HEIGHT, 0,
                                                             topContainerHeight, 150
                                                            ));
            }

            // Сворачиваем средний контейнер
            step.add(ViewAnimUtils.createPropertyAnimator(middleContainer, ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                          middleContainer.getHeight(),
                                                          0, 150
                                                         ));
        }

        // Добавляем шаг
        defaultQueue.offer(new AnimationStep(step, getStep(finish, 1)));

        // Возвращаем содержимое верхнего и нижнего контейнеров
        step = new ArrayList<>(2);
        {
            // Содержимое верхнего контейнера
            step.add(ViewAnimUtils.createPropertyAnimator(topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0,
                                                          1, 150
                                                         ));

            // Содержимое нижнего контейнера
            step.add(ViewAnimUtils.createPropertyAnimator(bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0,
                                                          1, 150
                                                         ));
        }

        // Добавляем шаг
        defaultQueue.offer(new AnimationStep(step, getStep(finish, 2)));

        return defaultQueue;
    }

    /**
     * Создание шагов анимации для режима ATTRS
     *
     * @param finish Колбэки, сработаюшие по завершении отдельных частей (шагов) анимации
     * @return Очерель шагов анимации
     **/
    private Queue<AnimationStep> buildAttrsQueue(List<PropertyAnimator.FinishCallback> finish)
    {
        // Three steps: fade out all contents, hand the top's height to the middle, fade in the
        // bottom. Top and middle contents are left at alpha 0 by this queue.
        Queue<AnimationStep> defaultQueue = new LinkedList<>();

        // Шаг скрытия содержимого контейнеров
        List<PropertyAnimator> step = new ArrayList<>();

        // Содержимое верхнего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0,
                                                      150
                                                     ));

        // Содержимое среднего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(middleContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0,
                                                      150
                                                     ));

        // Содержимое нижнего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0,
                                                      150
                                                     ));

        // Добавляем шаг
        defaultQueue.offer(new AnimationStep(step, getStep(finish, 0)));

        // Шаг изменения высоты контейнеров
        step = new ArrayList<>();
        {
            // Запоминаем стартовые размеры контейнеров
            if (topContainerHeight == 0) {
                // Heights are captured only while still zero, so the sizes before the first ATTRS
                // transition become the reference that NONE and STATE restore. The top uses its
                // measured height, the middle its laid-out height.
                topContainerHeight = topContainer.getMeasuredHeight();
            }
            // The middle grows by exactly the top's height in the same 150 ms step, so the sum
            // stays fixed: top 200→0 while middle 600→800.
            if (middleHeight == 0) {
                middleHeight = middleContainer.getHeight();
            }

            // Сворачиваем верхний контейнер
            step.add(ViewAnimUtils.createPropertyAnimator(topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                          topContainerHeight, 0, 150
                                                         ));

            // Средний контейнер занимает место верхнего
            step.add(ViewAnimUtils.createPropertyAnimator(middleContainer, ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                          middleHeight,
                                                          middleHeight + topContainerHeight, 150
                                                         ));
        }

        // Добавляем шаг
        defaultQueue.offer(new AnimationStep(step, getStep(finish, 1)));

        // Возвращаем содержимое нижнего контейнера
        step = new ArrayList<>(1);
        {
            // Содержимое нижнего контейнера
            step.add(ViewAnimUtils.createPropertyAnimator(bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0,
                                                          1, 150
                                                         ));
        }

        // Добавляем шаг
        defaultQueue.offer(new AnimationStep(step, getStep(finish, 2)));
        return defaultQueue;
    }

    /**
     * Создание шагов анимации для режима STATE
     *
     * @param finish Колбэки, сработаюшие по завершении отдельных частей (шагов) анимации
     * @return Очерель шагов анимации
     **/
    private Queue<AnimationStep> buildStateQueue(List<PropertyAnimator.FinishCallback> finish)
    {
        // Three steps: fade out middle and bottom contents, restore both heights, fade in bottom
        // and top. Top content is not faded out first but is faded in from 0 at the end. If no
        // ATTRS build ran, topContainerHeight is 0 and the top stays collapsed. Middle content
        // stays at alpha 0 here too.
        Queue<AnimationStep> queue = new LinkedList<>();

        // Шаг скрытия содержимого контейнеров
        List<PropertyAnimator> step = new ArrayList<>();

        // Содержимое среднего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(middleContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0,
                                                      150
                                                     ));

        // Содержимое нижнего контейнера
        step.add(ViewAnimUtils.createPropertyAnimator(bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0,
                                                      150
                                                     ));

        // Добавляем шаг
        queue.offer(new AnimationStep(step, getStep(finish, 0)));

        // Шаг изменения высоты контейнеров
        step = new ArrayList<>();
        {
            // Разворачиваем верхний контейнер
            step.add(ViewAnimUtils.createPropertyAnimator(topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, 0,
                                                          topContainerHeight, 150
                                                         ));

            // Возвращаем средний контейнер к запомненной высоте
            step.add(ViewAnimUtils.createPropertyAnimator(middleContainer, ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                          middleContainer.getHeight(),
                                                          middleHeight, 150
                                                         ));
        }

        // Добавляем шаг
        queue.offer(new AnimationStep(step, getStep(finish, 1)));

        // Возвращаем содержимое нижнего и верхнего контейнеров
        step = new ArrayList<>(2);
        {
            // Содержимое нижнего контейнера
            step.add(ViewAnimUtils.createPropertyAnimator(bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0,
                                                          1, 150
                                                         ));

            // Содержимое верхнего контейнера
            step.add(ViewAnimUtils.createPropertyAnimator(topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1,
                                                          150
                                                         ));
        }

        // Добавляем шаг
        queue.offer(new AnimationStep(step, getStep(finish, 2)));
        return queue;
    }

    /**
     * Создание шагов анимации в зависимости от режима работы
     *
     * @param mode   Режим показа
     * @param finish Колбэки, сработаюшие по завершении отдельных частей (шагов) анимации
     * @return Очерель шагов анимации (пустая для неизвестного режима)
     **/
    public Queue<AnimationStep> buildQueue(BundlesStatusActivity.DisplayMode mode, PropertyAnimator.FinishCallback... finish)
    {
        // Callback i belongs to step i, from 0 to 2; missing entries give null, meaning no
        // listener for that step, and extra ones are ignored. The read-only view keeps builders
        // from writing through to the varargs array.
        List<PropertyAnimator.FinishCallback> check = Collections.unmodifiableList(Arrays.asList(finish));
        if (mode == BundlesStatusActivity.DisplayMode.STATE) {
            return buildStateQueue(check);
        }
        else if (mode == BundlesStatusActivity.DisplayMode.ATTRS) {
            return buildAttrsQueue(check);
        }
        else if (mode == BundlesStatusActivity.DisplayMode.NONE) {
            return buildDefaultQueue(check);
        }
        else {
            // A null or unhandled mode gives an empty queue, which StepsRunner treats as already
            // finished.
            return new LinkedList<>();
        }
    }

    /**
     * Создание анимации затемнения фона
     *
     * @param darker   Необходимо затемнить или осветлить
     * @param listener Слушатель завершения анимации
     * @return Очередь из одного шага (аниматор null, если фон уже в нужном состоянии)
     **/
    public Queue<AnimationStep> fadeBackground(boolean darker, PropertyAnimator.FinishCallback listener)
    {
        Queue<AnimationStep> queue = new LinkedList<>();
        List<PropertyAnimator> step = new ArrayList<>();
        // Animates only when the background is not yet at the target: darkening below alpha 1,
        // lightening above 0. The start value is fixed, not the current one: at alpha 0.5
        // darkening restarts from 0 and reaches 1 over 400 ms.
        step.add(darker && backgroundView.getAlpha() < 1
                 ? ViewAnimUtils.createPropertyAnimator(backgroundView, ViewAnimUtils.AnimatedProperty.ALPHA, 0,
                                                        1,
                                                        400
                                                       )
                 : !darker && backgroundView.getAlpha() > 0
                   ? ViewAnimUtils.createPropertyAnimator(backgroundView, ViewAnimUtils.AnimatedProperty.ALPHA, 1,
                                                          0, 400
                                                         )
                   : null);
        // The step always holds exactly one entry; a null entry makes StepsRunner finish it at
        // once and call listener synchronously.
        queue.offer(new AnimationStep(step, listener));
        return queue;
    }
}
