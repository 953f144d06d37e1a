package resources;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/** Collects the work a screen starts (downloads, for example) so that it ends with the screen. */
public class ResourceHolder {

    private final CompositeDisposable resources = new CompositeDisposable();

    public void add(Disposable resource) {
        resources.add(resource);
    }

    public void release() {
        // clear(), not dispose(): the holder takes new work after a release, so a screen that
        // starts again can reuse it.
        resources.clear();
    }
}
