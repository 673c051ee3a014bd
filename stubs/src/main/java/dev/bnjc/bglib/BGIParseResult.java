// Replacement for bglib's dev.bnjc.bglib.BGIParseResult: a parse either succeeds with a value or fails with a reason.
package dev.bnjc.bglib;

public interface BGIParseResult<T> {
    /** The stack carried readable BGI data. */
    final class BGIParseSuccess<T> implements BGIParseResult<T> {
        private final T value;

        public BGIParseSuccess(T value) { this.value = value; }

        public T getValue() { return value; }
    }

    /** The stack carried no BGI data, or data that could not be read. */
    final class BGIParseError<T> implements BGIParseResult<T> {
        private final String reason;

        public BGIParseError(String reason) { this.reason = reason; }

        @Override
        public String toString() { return "BGIParseError: " + reason; }
    }
}
