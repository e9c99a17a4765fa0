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
        Downloads.register(backend);
    }
}
