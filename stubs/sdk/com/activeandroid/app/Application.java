/*
 * Stand-in for ActiveAndroid's Application base class, which no registry serves.
 */
package com.activeandroid.app;

public class Application extends android.app.Application {
}
