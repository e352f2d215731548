// Stand-in for AndroidX Activity's ActivityResultContracts (an AAR, so not on Maven's class path):
// the photo picker (PickVisualMedia: a PickVisualMediaRequest in, the picked Uri out),
// RequestPermission (a Boolean; AppCompatActivity.launch asks for the permission itself, so it is
// never started as an Intent) and StartActivityForResult (an ActivityResult).
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }

        /** The images-only media type. */
        public static final class ImageOnly {
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }
        }
    }

    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {
        @Override
        public Intent createIntent(Context context, String input) {
            throw new UnsupportedOperationException("AppCompatActivity.launch asks for the permission itself");
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            throw new UnsupportedOperationException("AppCompatActivity.launch asks for the permission itself");
        }
    }

    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            return new ActivityResult(resultCode, intent);
        }
    }
}
