/*
 * Fragment base that logs create, resume, pause, view destruction and destroy under the concrete
 * subclass's simple name, each after the matching super call. It keeps no other state, so
 * subclasses need only call super in their overrides to keep the log.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    private final String tag = getClass().getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Lifecycle onResume", this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Lifecycle onPause", this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Lifecycle onDestroy", this.getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("Lifecycle onDestroyView", this.getClass().getSimpleName());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Lifecycle onCreate", this.getClass().getSimpleName());
    }

}
