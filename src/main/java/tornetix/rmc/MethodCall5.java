/*
 * Five-argument call. Its values are kept in the base argument array, filled in parameter order,
 * and are read back through typed accessors.
 */
package tornetix.rmc;

//## base class for 5-arity method calls 
public
abstract class MethodCall5 <
ResultType,
ArgType1,
ArgType2,
ArgType3,
ArgType4,
ArgType5
>
extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;


	public
	MethodCall5(
		final ArgType1 arg1,
		final ArgType2 arg2,
		final ArgType3 arg3,
		final ArgType4 arg4,
		final ArgType5 arg5
	) {
	// The order must match the accessors, which read arg1 at index 0 through arg5 at index 4.
	super(
		arg1,
arg2,
arg3,
arg4,
arg5
	);
	}





















	@SuppressWarnings("unchecked")
	public
	ArgType1 arg1 () {
		return (ArgType1) arg(0);
	}

	@SuppressWarnings("unchecked")
	public
	ArgType2 arg2 () {
		return (ArgType2) arg(1);
	}

	@SuppressWarnings("unchecked")
	public
	ArgType3 arg3 () {
		return (ArgType3) arg(2);
	}

	@SuppressWarnings("unchecked")
	public
	ArgType4 arg4 () {
		return (ArgType4) arg(3);
	}

	@SuppressWarnings("unchecked")
	public
	ArgType5 arg5 () {
		return (ArgType5) arg(4);
	}
}
