package e.a.a.b;

/** Stand-in for the consent service: a form error. */
public class e_2 {
    /** Hears a form's end, or a failure, with its error (null when there is none). */
    public interface Listener {
        void a(e_2 formError);
    }
}
