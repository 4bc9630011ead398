package tornetix.rmc;

import java.io.IOException;

//## thrown if a method call can not be dispatched to a method executer
public
class MissingExecutionException extends IOException {
}
