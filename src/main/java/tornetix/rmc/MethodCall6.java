/*
 * Six-argument call. The constructor passes its values to the base class, where they become the
 * argument array in parameter order. Each accessor casts its slot back to the declared type.
 */
package tornetix.rmc;

//## base class for 6-arity method calls 
public
abstract class MethodCall6 <
ResultType,
ArgType1,
ArgType2,
ArgType3,
ArgType4,
ArgType5,
ArgType6
>
extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;


	public
	MethodCall6(
		final ArgType1 arg1,
		final ArgType2 arg2,
		final ArgType3 arg3,
		final ArgType4 arg4,
		final ArgType5 arg5,
		final ArgType6 arg6
	) {
	// Swapping two arguments here would make their accessors return them swapped, since arg1
	// through arg6 read indexes 0 through 5.
	super(
		arg1,
arg2,
arg3,
arg4,
arg5,
arg6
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

	@SuppressWarnings("unchecked")
	public
	ArgType6 arg6 () {
		return (ArgType6) arg(5);
	}
}
