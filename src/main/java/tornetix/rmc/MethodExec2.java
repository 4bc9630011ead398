/*
 * Two-argument executor. It unpacks a call's arguments in order and hands them to the typed
 * execute that a subclass implements.
 */
package tornetix.rmc;

//## base class for 2-arity method executer 
public
abstract class MethodExec2
			<
			MethodCallType extends MethodCall2<
				ResultType,
				ArgType1,
				ArgType2
			>,
			ResultType,
			ArgType1,
			ArgType2>
		extends MethodExec<MethodCallType, ResultType> {


	abstract public
		ResultType execute (
			final ArgType1 arg1,
			final ArgType2 arg2);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// arg1 comes from index 0 and arg2 from index 1.
		return execute(
			methodcall.arg1(),
			methodcall.arg2());
	}
}
