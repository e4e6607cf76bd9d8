// Stand-in for the protection layer's string decoder: it hands back the text it is given and decodes nothing.
package es.zensavia.transport.key;

final class a$d {

    private a$d() {
    }

    static String a(String text) {
        return text;
    }
}
