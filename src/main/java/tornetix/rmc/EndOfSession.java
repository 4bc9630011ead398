package tornetix.rmc;

//## ends the current rmc session
public
final class EndOfSession extends MethodCall0<EndOfSession> {
	/**
	 * Kept at 0L; changing it breaks deserialization with peers still using 0L.
	 */
	private static final long serialVersionUID = 0L;
}
