package android.databinding;

/**
 * What the data-binding compiler would generate: the app has no instance binding adapters, so the
 * component declares nothing.
 */
public interface DataBindingComponent {
}
