package tornetix.rmc;

//## base class for 0-arity method calls 
public
abstract class MethodCall0 <ResultType>  extends MethodCall<ResultType> {
	private static final long serialVersionUID = 0L;


	/**
	 * The implicit super() passes an empty varargs array, so args() is empty, never null.
	 */
	public
	MethodCall0 () {
		//empty
	}
}
