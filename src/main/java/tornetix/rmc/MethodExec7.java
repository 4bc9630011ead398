/*
 * Seven-argument executor. The untyped execute inherited from the base class unpacks a call's
 * seven arguments in order and delegates to the typed execute that a subclass implements.
 */
package tornetix.rmc;

//## base class for 7-arity method executer 
public
abstract class MethodExec7
			<
			MethodCallType extends MethodCall7<
				ResultType,
				ArgType1,
				ArgType2,
				ArgType3,
				ArgType4,
				ArgType5,
				ArgType6,
				ArgType7
			>,
			ResultType,
			ArgType1,
			ArgType2,
			ArgType3,
			ArgType4,
			ArgType5,
			ArgType6,
			ArgType7>
		extends MethodExec<MethodCallType, ResultType> {


	/**
	 * Subclasses implement this typed form. Its parameters mirror the call's constructor.
	 */
	abstract public
		ResultType execute (
			final ArgType1 arg1,
final ArgType2 arg2,
final ArgType3 arg3,
final ArgType4 arg4,
final ArgType5 arg5,
final ArgType6 arg6,
final ArgType7 arg7);



	@Override
	public
		ResultType execute (final MethodCallType methodcall) {
		// The arguments are passed in index order 0 through 6. Swapping two of the same type would
		// compile silently.
		return execute(
			methodcall.arg1(),
methodcall.arg2(),
methodcall.arg3(),
methodcall.arg4(),
methodcall.arg5(),
methodcall.arg6(),
methodcall.arg7());
		
	}
}
