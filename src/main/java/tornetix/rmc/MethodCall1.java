/*
 * One-argument call: the constructor stores its value as element 0 of the base argument array, and
 * arg1 casts it back to the declared type.
 */
package tornetix.rmc;

//## base class for 1-arity method calls 
public
abstract class MethodCall1 <ResultType, ArgType1>
			extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;



	public
	MethodCall1 (final ArgType1 a1) {
		// Because a1 has a generic type, it is wrapped in a new one-element array even when it is
		// null or itself an array.
		super(a1);
	}





	@SuppressWarnings("unchecked")
	public
	ArgType1 arg1 () {
		return (ArgType1) arg(0);
	}
}
