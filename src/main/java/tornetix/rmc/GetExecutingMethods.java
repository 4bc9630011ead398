package tornetix.rmc;

import java.io.Serializable;
import java.util.Set;

//## request the descriptions of the method calls currently executing on the server
public
class GetExecutingMethods extends MethodCall0<GetExecutingMethods.Result> {

	public static class Result implements Serializable {

		/**
		 * The set is stored as given, not copied.
		 */
		private final Set<MethodCall.Desc> result;
		public Result (final Set<MethodCall.Desc> s) {
			result = s;
		}

		/**
		 * Matching uses Desc.equals, so callSequence never affects the result.
		 */
		public boolean contains(final MethodCall.Desc desc) {
			return result.contains(desc);
		}
	}
}
