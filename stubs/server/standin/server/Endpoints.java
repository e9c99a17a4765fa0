/*
 * The endpoint groups of the back end stand-in: each registers its paths from its own class; a new group adds
 * its line here.
 */
package standin.server;

final class Endpoints {

    private Endpoints() {
    }

    static void register(Backend backend) throws Exception {
        S3Credentials.register(backend);
        CloudAccounts.register(backend);
        Folders.register(backend);
        CloudFiles.register(backend);
        Avatars.register(backend);
        ImageSearch.register(backend);
        SimLinks.register(backend);
        Locations.register(backend);
        PromoVideo.register(backend);
        Terms.register(backend);
        Backups.register(backend);
        SimCardNames.register(backend);
        SignIn.register(backend);
        StorageUse.register(backend);
        EncodedKeys.register(backend);
        Products.register(backend);
        Registration.register(backend);
        Orders.register(backend);
        BackupTermination.register(backend);
        StandInAccounts.register(backend);
        Plans.register(backend);
        Invoices.register(backend);
        Gateway.register(backend);
        CloudSpace.register(backend);
        Feedback.register(backend);
        Downloads.register(backend);
    }
}
