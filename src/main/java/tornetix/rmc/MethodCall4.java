/*
 * Four-argument call. The constructor packs its values into the base argument array by position,
 * and typed accessors cast them back.
 */
package tornetix.rmc;

//## base class for 4-arity method calls 
public
abstract class MethodCall4 <
ResultType,
ArgType1,
ArgType2,
ArgType3,
ArgType4
>
extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;


	public
	MethodCall4(
		final ArgType1 arg1,
		final ArgType2 arg2,
		final ArgType3 arg3,
		final ArgType4 arg4
	) {
	// The order here fixes the indexes used below. arg1 reads element 0 and arg4 reads element 3.
	super(
		arg1,
arg2,
arg3,
arg4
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
}
