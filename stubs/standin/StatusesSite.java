/* Part of the server stand-in (see StandInServer): to be written. */
package standin;

final class StatusesSite {
    private StatusesSite() {
    }

    static void register() {
    }
}
