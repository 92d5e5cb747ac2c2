/*
 * Starts real FTP, FTPS and SFTP servers on free local ports, all serving one temporary home
 * folder. It then drives the services that FtpServiceFactory returns through listing, JSON parsing
 * and cached downloads made with FtpBinaryUpdateHandler. Each server helper adds a stop action to
 * stops, and the @After method runs those actions before stopping Koin. home() must run before any
 * server helper, because both helpers read root. The tests cover a successful list and download
 * per protocol, a refused login, a file removed after a changed listing, and an SFTP host key that
 * changes between connections.
 */
package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.model.item.CompositeItem
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/** FtpServiceFactory's services against FTP, FTPS (Apache FtpServer) and SFTP (Apache MINA SSHD) servers on this machine. */
@RunWith(RobolectricTestRunner::class)
class FtpServiceFactoryTest {

    /**
     * JUnit creates and deletes this folder around each test; the home folder, the keystore and
     * the host keys all live in it.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Stop actions in the order the servers started; a test may pop the last one to stop a server
     * early.
     */
    private val stops = mutableListOf<() -> Unit>()
    /**
     * Set by home() and read by both server helpers, so calling a helper first fails on an
     * uninitialised lateinit.
     */
    private lateinit var root: File

    @After
    fun stop() {
        stops.forEach { it() }
        stopKoin()
    }

    /** The account's home: files/menu.txt and files/notice.txt. */
    private fun home() {
        root = folder.newFolder("home")
        File(root, "files").mkdirs()
        // This text is 20 bytes long, the size the listing test expects for the file.
        File(root, "files/notice.txt").writeText("Opening hours: 8-18\n")
        File(root, "files/menu.txt").writeText("Soup of the day: tomato\n")
    }

    private fun ftpServer(tls: Boolean): Int {
        val listener = ListenerFactory()
        // Port 0 lets the OS choose a free port; the actual port is read back after the server
        // starts.
        listener.port = 0
        if (tls) {
            val keystore = File(folder.root, "ftps.p12")
            // Runs the JDK's keytool to create a short-lived self-signed RSA key in a PKCS12
            // keystore. waitFor blocks until keytool exits, so the keystore exists before the SSL
            // configuration loads it.
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "ftps",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.path, "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
            listener.sslConfiguration = SslConfigurationFactory().apply {
                keystoreFile = keystore
                keystoreType = "PKCS12"
                keystorePassword = "secret"
            }.createSslConfiguration()
        }
        val factory = FtpServerFactory()
        factory.addListener("default", listener.createListener())
        // The user manager holds one account, player, whose home directory is root, so /files
        // resolves to root/files.
        factory.userManager = PropertiesUserManagerFactory().createUserManager().also {
            it.save(BaseUser().apply { name = "player"; password = "secret"; homeDirectory = root.path })
        }
        val server = factory.createServer()
        server.start()
        stops += { server.stop() }
        // Read from the factory's listener after start, because port 0 becomes a real port only
        // once the server binds.
        return factory.getListener("default").port
    }

    /**
     * hostKey names the file that holds the generated key. Passing another file together with an
     * existing port restarts a server at the same address with a different identity.
     */
    private fun sftpServer(hostKey: String = "host.key", port: Int = 0): Int {
        val server = SshServer.setUpDefaultServer()
        server.port = port
        // Generates a host key into this file when none exists there yet.
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(File(folder.root, hostKey).toPath())
        server.passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "player" && password == "secret" }
        server.subsystemFactories = listOf(SftpSubsystemFactory())
        // Roots the SFTP file system at the home folder, so /files maps to root/files.
        server.fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        server.start()
        // Passing true stops the server at once rather than waiting for open sessions to close.
        stops += { server.stop(true) }
        return server.port
    }

    /**
     * Connection settings for the account; a different password can be passed to force a refused
     * login.
     */
    private fun info(port: Int, password: String = "secret") = FtpConnectionInfo().apply {
        host = "localhost"
        this.port = port
        user = "player"
        pswd = password
        dir = "/files"
    }

    @Test
    fun listsAFolderAsJsonAndDownloadsAFileIntoTheCache() {
        home()
        // linkedMapOf keeps insertion order. Each assertion message is the protocol name, so a
        // failure says which server broke.
        val ports = linkedMapOf("FTP" to ftpServer(false), "FTPS" to ftpServer(true), "SFTP" to sftpServer())
        for ((type, port) in ports) {
            val service = FtpServiceFactory(AndroidAppContext.instance).getFtpService(type)
            val files = service.fromJson(service.listAsJson(info(port)))
            // The listing is expected in this order, which makes index 1 notice.txt.
            assertEquals(type, listOf("menu.txt", "notice.txt"), files.map { it.name })
            assertEquals(type, 20L, files[1].size)

            // The last argument is the cache name; a path per protocol keeps the three downloads
            // apart.
            val handler = FtpBinaryUpdateHandler(CompositeItem(), service, info(port), files[1], "ftp/$type/notice.txt")
            handler.performUpdate()
            assertTrue(type, handler.isLoadComplete)
            assertEquals(type, "Opening hours: 8-18\n", handler.cacheFile.readText())
        }
    }

    @Test
    fun aRefusedLoginFailsTheDownloadAndAFileRemovedOverSftpKeepsItsCachedCopy() {
        home()
        val ports = linkedMapOf("FTP" to ftpServer(false), "SFTP" to sftpServer())
        for ((type, port) in ports) {
            val service = FtpServiceFactory(AndroidAppContext.instance).getFtpService(type)
            // Listed with the right password, so only the handler's own login is refused.
            val notice = service.fromJson(service.listAsJson(info(port)))[1]
            val refused = FtpBinaryUpdateHandler(CompositeItem(), service, info(port, "wrong"), notice, "ftp/$type/refused.txt")
            refused.performUpdate()
            // A failed login must leave no cache file behind.
            assertTrue(type, refused.hasError() && !refused.cacheFile.exists())
        }

        val sftp = FtpServiceFactory(AndroidAppContext.instance).getFtpService("SFTP")
        val sftpInfo = info(ports.getValue("SFTP"))
        val notice = sftp.fromJson(sftp.listAsJson(sftpInfo))[1]
        // This first download caches the current notice.txt as ftp/notice.txt.
        FtpBinaryUpdateHandler(CompositeItem(), sftp, sftpInfo, notice, "ftp/notice.txt").performUpdate()
        // listed as changed, then removed before the download
        val changed = sftp.fromJson("""{files:[{"name":"notice.txt","path":"/files/notice.txt","size":30,"timestamp":${notice.timestamp + 60}}]}""")[0]
        // Deleting the file on the server makes that second download fail.
        File(root, "files/notice.txt").delete()
        val handler = FtpBinaryUpdateHandler(CompositeItem(), sftp, sftpInfo, changed, "ftp/notice.txt")
        handler.performUpdate()
        // The handler must still complete without an error, and the cache must keep the copy from
        // the first download.
        assertTrue(handler.isLoadComplete && !handler.hasError())
        assertEquals("Opening hours: 8-18\n", handler.cacheFile.readText())
    }

    @Test
    fun anSftpServerWhoseHostKeyChangedIsRefused() {
        home()
        val port = sftpServer()
        val sftp = FtpServiceFactory(AndroidAppContext.instance).getFtpService("SFTP")
        // The first connection lists the two files under /files.
        assertEquals(2, sftp.fromJson(sftp.listAsJson(info(port))).size)
        // Pops the last stop action and runs it, which shuts this SFTP server down.
        stops.removeAt(stops.size - 1)()
        // Same port but a new host key file, so the server now presents a different key.
        sftpServer("other.key", port)
        // Connecting to the same address with the changed key must fail with an IOException.
        assertThrows(IOException::class.java) { sftp.listAsJson(info(port)) }
    }
}
