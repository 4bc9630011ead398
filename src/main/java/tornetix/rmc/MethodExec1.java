/*
 * One-argument executor: execute(methodcall) takes arg1 from the call and passes it to the typed
 * execute, where a subclass does the actual work.
 */
package tornetix.rmc;

//## base class for 1-arity method executer 
public
abstract class MethodExec1
			<MethodCallType extends MethodCall1<ResultType, ArgType1>,
			ResultType,
			ArgType1>
		extends MethodExec<MethodCallType, ResultType> {


	abstract public
		ResultType execute (
			final ArgType1 arg1);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		return execute(methodcall.arg1());
	}
}
