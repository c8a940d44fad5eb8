// Stand-in for CameraX's ProcessCameraProvider, as Robolectric has no camera device: getInstance
// hands out a provider at once, which binds and unbinds use cases without a device.
package net.evtenix.stubs;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ProcessCameraProvider.class)
public class ShadowCameraProvider {
    /** Use cases bound now. */
    public static final java.util.List<UseCase> bound = new java.util.ArrayList<>();

    @Implementation
    protected void __constructor__(LifecycleCameraProviderImpl impl) {}

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(java.util.Arrays.asList(useCases));
        return null;
    }

    @Implementation
    protected void unbindAll() { bound.clear(); }

    /** The companion object that Kotlin callers reach getInstance through. */
    @Implements(ProcessCameraProvider.Companion.class)
    public static class Companion {
        private static final ProcessCameraProvider PROVIDER = ReflectionHelpers.callConstructor(
            ProcessCameraProvider.class, ClassParameter.from(LifecycleCameraProviderImpl.class, null));

        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(PROVIDER);
        }
    }
}
