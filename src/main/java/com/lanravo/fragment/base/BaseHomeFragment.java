package com.lanravo.fragment.base;

/**
 * Base of the native screens HomeActivity pushes into its contents container over the React view;
 * the touch blocking, navigation, dialog and progress helpers come from BaseLanravoFragment.
 */
public abstract class BaseHomeFragment extends BaseLanravoFragment {
}
