/*
 * Three-argument executor. execute(methodcall) reads the call's three arguments by position and
 * passes them to the typed execute, where a subclass does the work.
 */
package tornetix.rmc;

//## base class for 3-arity method executer 
public
abstract class MethodExec3
			<
			MethodCallType extends MethodCall3<
				ResultType,
				ArgType1,
				ArgType2,
				ArgType3
			>,
			ResultType,
			ArgType1,
			ArgType2,
			ArgType3>
		extends MethodExec<MethodCallType, ResultType> {


	abstract public
		ResultType execute (
			final ArgType1 arg1,
final ArgType2 arg2,
final ArgType3 arg3);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// The order matches the parameters: index 0, 1, then 2.
		return execute(
			methodcall.arg1(),
methodcall.arg2(),
methodcall.arg3());
	}
}
