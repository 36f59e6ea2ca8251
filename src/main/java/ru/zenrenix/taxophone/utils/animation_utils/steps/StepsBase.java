package ru.zenrenix.taxophone.utils.animation_utils.steps;

import android.content.res.Resources;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

/**
 * Базовый класс для работы с анимацией по шагам
 */
public class StepsBase
{

    protected final int baseOffset;
    protected       int headerHeight;
    protected final Resources resources;

    public StepsBase()
    {
        // Computed once per instance and not refreshed afterwards.
        baseOffset = computeBaseOffset();
        resources = TaxophoneApplication.instance().getResources();
    }

    /**
     * Вычислить отступ хедера: высота статус-бара плюс высота малого хедера
     **/
    private int computeBaseOffset()
    {
        // getDimension gives pixels as a float and the cast truncates, e.g. 56.7 becomes 56.
        return ScreenUtils.getStatusBarHeight()
                + (int) TaxophoneApplication.instance()
                                            .getResources()
                                            .getDimension(R.dimen.header_view_height_small);
    }

    /**
     * Обновить высоту хедера (задать в headerHeight)
     *
     * @param head Хэдер
     **/
    public void updateHeaderHeight(View head)
    {
        // Never below screen height minus status bar: with 1920 and 72 the result is at least
        // 1848, whatever the header measures.
        headerHeight = Math.max(head.getHeight(), ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight());
    }

    /**
     * Создать очередь анимационных шагов
     *
     * @return Пустая очередь шагов
     **/
    public Queue<AnimationStep> createQueue()
    {
        return new LinkedList<>();
    }

    /**
     * Получить колбэк заданного шага анимации, если он вообще есть
     *
     * @param steps      Список колбэков всех шагов
     * @param stepNumber Номер требуемого шага в списке
     * @return Колбэк шага или null, если его нет
     **/
    protected PropertyAnimator.FinishCallback getStep(List<PropertyAnimator.FinishCallback> steps, int stepNumber)
    {
        // Only the upper bound is checked, so stepNumber must not be negative. A missing entry
        // yields null, meaning the step has no callback.
        if (steps != null && stepNumber < steps.size()) {
            return steps.get(stepNumber);
        }
        else {
            return null;
        }
    }
}
