/*
 * Creates ViewModels for a ViewModelProvider by looking up the requested class in a map of
 * suppliers and calling that supplier; a class with no entry fails with IllegalArgumentException.
 */
package ibc.mobile.itrip;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Factory de ViewModels: each class is created by the supplier registered for it in
 * ITripApplication.
 */
public class ITripViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Lookup is by exact class, so a supplier registered under a superclass is not found for its
     * subclasses.
     */
    private final Map<Class<? extends ViewModel>, Supplier<? extends ViewModel>> creators;

    public ITripViewModelFactory(Map<Class<? extends ViewModel>, Supplier<? extends ViewModel>> creators) {
        this.creators = creators;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        Supplier<? extends ViewModel> creator = creators.get(modelClass);
        if (creator == null) {
            throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
        }
        // The cast holds only if each key's supplier returns an instance of that key's class.
        return (T) creator.get();
    }
}
