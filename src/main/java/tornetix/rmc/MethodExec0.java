/*
 * Zero-argument executor: execute(methodcall) drops the call object and delegates to the
 * no-argument execute that a subclass implements.
 */
package tornetix.rmc;

//## base class for 0-arity method executer 
public
abstract class MethodExec0
			<MethodCallType extends MethodCall0<ResultType>, ResultType>
		extends MethodExec<MethodCallType, ResultType> {


	abstract public
		ResultType execute ();



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// This does not call setMethodCall, so getMethodCall only returns a call if the caller set
		// one on this thread beforehand.
		return execute();
	}
}
