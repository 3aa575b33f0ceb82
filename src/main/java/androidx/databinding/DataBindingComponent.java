package androidx.databinding;

/**
 * What the data-binding compiler generates for this app: the app and the base adapters use no
 * instance binding adapters, so the component has no getters.
 */
public interface DataBindingComponent {
}
