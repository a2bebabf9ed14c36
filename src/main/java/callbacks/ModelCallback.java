package callbacks;

/**
 * Result of a REST call that answers a model: onSuccess with the model, or onError with the cause.
 */
public interface ModelCallback<T> {

    void onSuccess(T model);

    /**
     * Called when the REST call fails, with its cause.
     */
    void onError(Throwable t);
}
