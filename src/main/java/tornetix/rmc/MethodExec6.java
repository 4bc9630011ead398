/*
 * Six-argument executor. The untyped execute reads the call's six arguments by position and passes
 * them to the typed execute, where a subclass does the work.
 */
package tornetix.rmc;

//## base class for 6-arity method executer 
public
abstract class MethodExec6
			<
			MethodCallType extends MethodCall6<
				ResultType,
				ArgType1,
				ArgType2,
				ArgType3,
				ArgType4,
				ArgType5,
				ArgType6
			>,
			ResultType,
			ArgType1,
			ArgType2,
			ArgType3,
			ArgType4,
			ArgType5,
			ArgType6>
		extends MethodExec<MethodCallType, ResultType> {


	/**
	 * Subclasses implement this typed form.
	 */
	abstract public
		ResultType execute (
			final ArgType1 arg1,
final ArgType2 arg2,
final ArgType3 arg3,
final ArgType4 arg4,
final ArgType5 arg5,
final ArgType6 arg6);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// The arguments are passed in index order 0 through 5, matching the parameters.
		return execute(
			methodcall.arg1(),
methodcall.arg2(),
methodcall.arg3(),
methodcall.arg4(),
methodcall.arg5(),
methodcall.arg6());
	}
}
