package talbetia;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an SSH server on 127.0.0.1:22 in the test JVM, which stands in for the remote
 * hosts (RMT, ESX, KVM, XEN). It accepts USER/PASS and runs each command with /bin/sh -c.
 */
final class LocalSshd {

    static final String USER = "tester";
    static final String PASS = "secret";
    /** The SSH connections opened to this server so far. */
    static final AtomicInteger connections = new AtomicInteger();
    private static SshServer server;

    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        File key = new File(Child.folder(), "hostkey");
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(key.toPath());
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(true, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
        sshd.setPasswordAuthenticator((user, pass, session) -> USER.equals(user) && PASS.equals(pass));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                connections.incrementAndGet();
            }
        });
        sshd.start();
        server = sshd;
    }

    /** The -D settings that point the host setting PREFIX (RMT, ESX, KVM, XEN) at this server. */
    static String[] settings(String prefix) {
        return new String[]{"-D" + prefix + "Host=127.0.0.1", "-D" + prefix + "User=" + USER, "-D" + prefix + "Pass=" + PASS};
    }
}
