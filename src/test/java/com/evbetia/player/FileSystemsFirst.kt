package com.evbetia.player

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.nio.file.spi.FileSystemProvider

/**
 * Loads the JVM's file system providers before the first test, outside Robolectric's sandbox.
 * Robolectric lists them when it unpacks its fonts; listed from the sandbox, MINA SSHD's SFTP
 * provider (a test library) loads its security registrars through the sandbox's class loader and
 * fails to cast them, and no test can draw after that.
 */
class FileSystemsFirst : RunListener() {
    override fun testRunStarted(description: Description?) {
        FileSystemProvider.installedProviders()
    }
}
