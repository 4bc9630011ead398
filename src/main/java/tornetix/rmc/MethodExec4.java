/*
 * Four-argument executor. The untyped execute unpacks a call's four arguments in order and
 * delegates to the typed execute that a subclass implements.
 */
package tornetix.rmc;

//## base class for 4-arity method executer 
public
abstract class MethodExec4
			<
			MethodCallType extends MethodCall4<
				ResultType,
				ArgType1,
				ArgType2,
				ArgType3,
				ArgType4
			>,
			ResultType,
			ArgType1,
			ArgType2,
			ArgType3,
			ArgType4>
		extends MethodExec<MethodCallType, ResultType> {


	/**
	 * Subclasses implement this. The arguments arrive in the same order the call's constructor
	 * took them.
	 */
	abstract public
		ResultType execute (
			final ArgType1 arg1,
final ArgType2 arg2,
final ArgType3 arg3,
final ArgType4 arg4);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		return execute(
			methodcall.arg1(),
methodcall.arg2(),
methodcall.arg3(),
methodcall.arg4());
		
	}
}
