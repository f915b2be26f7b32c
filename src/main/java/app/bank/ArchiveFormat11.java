package app.bank;

/**
 * Files written with the version id 1_1: the same layout as the default format.
 */
public class ArchiveFormat11 extends DefaultArchiveFormat {
}
