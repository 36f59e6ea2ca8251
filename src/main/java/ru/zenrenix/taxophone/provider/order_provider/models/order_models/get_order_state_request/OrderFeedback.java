package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

/**
 * The client's feedback on a ride: the rating (0 for none) and the comment.
 */
public class OrderFeedback {

    private int rating;
    private String comment;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }
}
