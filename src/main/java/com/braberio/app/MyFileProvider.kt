/*
 * Subclasses the AndroidX FileProvider and adds no behavior of its own.
 */
package com.braberio.app

import androidx.core.content.FileProvider

class MyFileProvider: FileProvider()
