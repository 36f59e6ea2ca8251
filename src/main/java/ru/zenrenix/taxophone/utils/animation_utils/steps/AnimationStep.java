package ru.zenrenix.taxophone.utils.animation_utils.steps;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

/**
 * Шаг/часть анимации.
 * Шаги/части выполняются по очереди (последовательно). Шаг содержит массив аниматоров, запускаемых параллельно
 */
@SuppressWarnings("WeakerAccess")
public class AnimationStep
{
    /**
     * May be null; getAnimators then returns an empty list. Null entries are allowed and still
     * count towards the step size.
     */
    private final List<PropertyAnimator>         animators;
    private final PropertyAnimator.FinishCallback listener;
    /**
     * Number of finished animators; StepsRunner ends the step when this equals the list size.
     */
    private       int                            count;

    /**
     * Конструктор шага анимации
     *
     * @param animators Массив аниматоров, находящихся на шаге
     * @param listener  Callback, срабатующий по исхождении шага (всех анимаций)
     **/
    public AnimationStep(List<PropertyAnimator> animators, PropertyAnimator.FinishCallback listener)
    {
        super();
        this.animators = animators;
        this.listener = listener;
    }

    /**
     * @return Кол-во уже завершивших анимацию аниматоров
     **/
    public int getCount()
    {
        return count;
    }

    /**
     * @return Callback, срабатующий по исхождении шага (всех анимаций)
     **/
    public PropertyAnimator.FinishCallback getListener()
    {
        return listener;
    }

    /**
     * @return Массив аниматоров, находящихся на шаге (пустой ссписок если null)
     **/
    public List<PropertyAnimator> getAnimators()
    {
        if (this.animators != null) {
            return animators;
        }
        else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Увеличение счетчика аниматоров, завершивших анимацию
     **/
    public void increment()
    {
        count++;
    }

    /**
     * Стереть инфу о том что все аниматоры на шаге ранее уже отработали
     **/
    public void reset()
    {
        // Lets the same step object run again after it has finished once.
        count = 0;
    }
}
