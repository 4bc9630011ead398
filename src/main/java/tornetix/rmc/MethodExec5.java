/*
 * Five-argument executor. The untyped execute unpacks a call's five arguments in order and
 * delegates to the typed execute that a subclass implements.
 */
package tornetix.rmc;

//## base class for 5-arity method executer 
public
abstract class MethodExec5
			<
			MethodCallType extends MethodCall5<
				ResultType,
				ArgType1,
				ArgType2,
				ArgType3,
				ArgType4,
				ArgType5
			>,
			ResultType,
			ArgType1,
			ArgType2,
			ArgType3,
			ArgType4,
			ArgType5>
		extends MethodExec<MethodCallType, ResultType> {


	abstract public
		ResultType execute (
			final ArgType1 arg1,
final ArgType2 arg2,
final ArgType3 arg3,
final ArgType4 arg4,
final ArgType5 arg5);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// Unchecked exceptions from the typed execute pass through here unchanged.
		return execute(
			methodcall.arg1(),
methodcall.arg2(),
methodcall.arg3(),
methodcall.arg4(),
methodcall.arg5());
		
	}
}
