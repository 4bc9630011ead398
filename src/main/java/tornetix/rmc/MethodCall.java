package tornetix.rmc;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.Random;

//## base class for method calls 
public
abstract class MethodCall<ResultType> implements Serializable {
	private static final long serialVersionUID = 0L;

	//## description of the call
	// string form:   sequence:token:callSequence  ("-" as callSequence while not yet set)
	public static class Desc implements Serializable {
		private static final long serialVersionUID = 0L;

		/**
		 * Counters are shared by every Desc in this JVM and changed only under the class lock.
		 */
		private static int sequenceCounter__ = 0;
		private static int callSequenceCounter__ = 0;
		/**
		 * The random token keeps Descs from different JVMs apart even when their sequence numbers
		 * collide.
		 */
		private static Random random__ = new Random();
		public final int sequence;
		public final int token;

		/**
		 * 0 means not yet assigned. Assigned values start at 1 because the counter is
		 * pre-incremented.
		 */
		int callSequence = 0;


		/**
		 * Both fields are set under one lock, so sequence numbers are unique in this JVM. The
		 * first Desc gets 1.
		 */
		public Desc () {
			synchronized (getClass()) {
				sequence = ++sequenceCounter__;
				token = random__.nextInt();
			}
		}

		// assigns the next global call sequence number to this call
		void updateCallSequence () {
			synchronized (getClass()) {
				callSequence = ++callSequenceCounter__;
			}
		}

		/**
		 * Hashing on sequence alone agrees with equals, since equal Descs share a sequence.
		 */
		@Override public int hashCode() {
			return sequence;
		}

		/**
		 * callSequence is left out, so a Desc still matches after updateCallSequence.
		 */
		@Override public boolean equals (final Object o) {
			return o instanceof Desc  &&  sequence == ((Desc) o).sequence  && token == ((Desc) o).token;
		}

		@Override public String toString() {
			// Example: "3:-12345:-" before a call sequence is assigned, "3:-12345:7" after.
			return sequence + ":" + token + ":" + (callSequence == 0 ? "-" : callSequence  );
		}
	}




	/**
	 * Created with the call and serialized with it, so both ends see the same identity.
	 */
	private final Desc desc_ = new Desc();




	private final Object[] args_;


	private RmcServerService.Session session_;

	public
	MethodCall (final Object... args) {
		// The varargs array is kept as passed. Element N-1 is read back as argN.
		args_ = args;
	}






	@Override
	public
	String toString() {
		// Example: "tornetix.rmc.EndOfSession:3:-12345:-".
		return getClass().getName() + ":" + desc_.toString();
	}



	/**
	 * get the <code>Desc</code> (description) of this call.
	 * @return the <code>Desc</code>
	 */
	public
	Desc desc() {
		return desc_;
	}




	protected
	Object[] args () {
		return args_;
	}


	protected
	Object arg (final int index) {
		// Throws ArrayIndexOutOfBoundsException when index is not below the argument count.
		return args_[index];
	}


	void setSession (final RmcServerService.Session session) {
		// Until this is called, session_ is null.
		session_ = session;
	}


	RmcServerService.Session getSession () {
		return session_;
	}




	/**
	 * get the remote socket address of the client that called the method
	 * @return the socket address
	 */
	public
	SocketAddress getRemoteSocketAddress () {
		// Without a session the address comes from LocalAddressFactory.localAddress() instead.
		return session_ == null ? LocalAddressFactory.localAddress() : session_.getSocket().getRemoteSocketAddress();
	}
}
