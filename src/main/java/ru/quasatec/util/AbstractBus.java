package ru.quasatec.util;

/**
 * A message bus: its strategy decides whether a message matches a listener's filter.
 */
public abstract class AbstractBus<M, F, S extends AbstractBus.Strategy<M, F>> {

	public interface Strategy<M, F> {
		boolean isMatch(M message, F filter);
	}

	private S mStrategy;

	protected void setStrategy(S strategy) {
		mStrategy = strategy;
	}
}
