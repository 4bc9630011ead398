package tornetix.rmc;

//## base class for method execution templates 
public
abstract class MethodExec
<MethodCallType extends MethodCall<ResultType>, ResultType> {
	/**
	 * Per thread, so concurrent executions each see only their own call. Call resetMethodCall
	 * afterwards, or a reused thread keeps the stale call.
	 */
	private final ThreadLocal<MethodCall<?>> methodCall_ = new ThreadLocal<MethodCall<?>>();


	/**
	 * set the method call
	 * this enables the methodexec to retrieve the methodcall implicitly
	 * at any time prior to the call to resetMethodCall
	 * @param methodcall the method call to set
	 */
	protected
	void setMethodCall (final MethodCallType methodcall) {
		methodCall_.set(methodcall);
	}


	/**
	 * reset the methodcall (see setMethodCall)
	 */
	protected
	void resetMethodCall () {
		methodCall_.remove();
	}


	/**
	 * get the method call (as of prior setting by setMethodCall)
	 * @return the method call
	 */
	@SuppressWarnings("unchecked")
	protected
	MethodCallType getMethodCall() {
		// Returns null when setMethodCall has not run on this thread.
		return (MethodCallType) methodCall_.get();
	}


	abstract public
		ResultType execute (MethodCallType methodcall);


	protected
	boolean isToLogMethodExecution() {
		// Subclasses override this to turn off logging of the execution.
		return true;
	}


	protected
	boolean isToLogArgs() {
		return true;
	}




	public
	String renderMethodArgs(
		final RmcServerService rmcd,
		final MethodCallType methodcall
	) {
		final StringBuilder sb = new StringBuilder();

		int index = 0;
		for (final Object arg : methodcall.args()) {
			// A separator goes before every argument but the first. Args "a" and "b" render "a b",
			// and no args render "".
			sb.append(index++ == 0 ? "" : " ");
			sb.append(renderArg(rmcd, arg));
		}

		return sb.toString();
	}




	protected
	String renderArg(final RmcServerService rmcd, final Object arg) {
		// Override this to change how single arguments render without changing the separators.
		return rmcd.renderArg(arg);
	}

}
