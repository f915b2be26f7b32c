package app.bank;

/**
 * Files written with the version id 1_0: the same layout as the default format.
 */
public class ArchiveFormat10 extends DefaultArchiveFormat {
}
