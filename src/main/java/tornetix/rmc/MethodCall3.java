/*
 * Three-argument call. The constructor packs its values into the base argument array by position,
 * and each argN accessor casts element N-1 back, so arg3 reads index 2.
 */
package tornetix.rmc;

//## base class for 3-arity method calls 
public
abstract class MethodCall3 <
ResultType,
ArgType1,
ArgType2,
ArgType3
>
extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;


	public
	MethodCall3(
		final ArgType1 arg1,
		final ArgType2 arg2,
		final ArgType3 arg3
	) {
	super(
		arg1,
arg2,
arg3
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
}
