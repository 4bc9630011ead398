/*
 * Eight-argument executor. The untyped execute takes a call, reads its eight arguments by position
 * and passes them to the typed execute, where a subclass does the work.
 */
package tornetix.rmc;

//## base class for 8-arity method executer 
public
abstract class MethodExec8
			<
			MethodCallType extends MethodCall8<
				ResultType,
				ArgType1,
				ArgType2,
				ArgType3,
				ArgType4,
				ArgType5,
				ArgType6,
				ArgType7,
				ArgType8
			>,
			ResultType,
			ArgType1,
			ArgType2,
			ArgType3,
			ArgType4,
			ArgType5,
			ArgType6,
			ArgType7,
			ArgType8>
		extends MethodExec<MethodCallType, ResultType> {


	/**
	 * Subclasses implement this. The parameters arrive in the order the call's constructor
	 * received them.
	 */
	abstract public
		ResultType execute (
			final ArgType1 arg1,
final ArgType2 arg2,
final ArgType3 arg3,
final ArgType4 arg4,
final ArgType5 arg5,
final ArgType6 arg6,
final ArgType7 arg7,
final ArgType8 arg8);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// Argument order must match the typed execute's parameters, index 0 through 7. Unchecked
		// exceptions propagate unchanged.
		return execute(
			methodcall.arg1(),
methodcall.arg2(),
methodcall.arg3(),
methodcall.arg4(),
methodcall.arg5(),
methodcall.arg6(),
methodcall.arg7(),
methodcall.arg8()
		);
	}
}
