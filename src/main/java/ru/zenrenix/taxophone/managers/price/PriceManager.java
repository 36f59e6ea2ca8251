package ru.zenrenix.taxophone.managers.price;

import io.reactivex.Single;

import ru.zenrenix.taxophone.order_sync.OrderStateRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;

/**
 * The price of an order as the server has it now.
 */
public class PriceManager {

    private static PriceManager instance;

    public static synchronized PriceManager getInstance() {
        if (instance == null) {
            instance = new PriceManager();
        }
        return instance;
    }

    /** The final cost once the server has one, otherwise the estimate */
    public Single<Double> loadPrice(long orderId) {
        return OrderStateRepository.getOrderState(String.valueOf(orderId)).map(state -> {
            OrderStateData.Cost cost = state.getCost();
            return cost.getFinal() > 0 ? cost.getFinal() : cost.getEstimate();
        });
    }
}
