/*
 * Two-argument call whose constructor stores both values in the base argument array in order, so
 * arg1 reads index 0 and arg2 reads index 1.
 */
package tornetix.rmc;

//## base class for 2-arity method calls 
public
abstract class MethodCall2 <
ResultType,
ArgType1,
ArgType2
>
extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;


	public
	MethodCall2(
		final ArgType1 arg1,
		final ArgType2 arg2
	) {
	super(
		arg1,
arg2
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
}
