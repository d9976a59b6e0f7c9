/*
 * Names the dotted string keys of the auto-backup group, one public constant per key, and gathers
 * every constant into the immutable set ALL. Callers can name a key through its constant or test a
 * string with ALL.contains. The constants are declared in sorted order of their key text, and ALL
 * lists them in the same order, one per line.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class AutoBackupAliases {
    /**
     * Each value is a compile-time constant, so other classes get the string copied in when they
     * are compiled. Changing a key's text therefore needs those callers rebuilt, not just this
     * class.
     */
    public static final String APP_CONTROLLER_CLASS = "cubism.auto-backup.app-controller.class";
    public static final String APP_CONTROLLER_GET_COMPLETE_PACK = "cubism.auto-backup.app-controller.get-complete-pack";
    public static final String APP_CONTROLLER_INSTANCE = "cubism.auto-backup.app-controller.instance";
    public static final String ATTACH_PACK = "cubism.auto-backup.attach-pack";
    public static final String BACKUP_DIR = "cubism.auto-backup.backup-dir";
    public static final String COMPLETE_PACK_CLASS = "cubism.auto-backup.complete-pack.class";
    public static final String COMPLETE_PACK_FILE_CONTENTS = "cubism.auto-backup.complete-pack.file-contents";
    public static final String DOCUMENT_UID_MODELING = "cubism.auto-backup.document-uid.modeling";
    public static final String DOCUMENT_UID_SCENE = "cubism.auto-backup.document-uid.scene";
    public static final String FILE_CONTENT_CLASS = "cubism.auto-backup.file-content.class";
    public static final String FILE_CONTENT_FILE = "cubism.auto-backup.file-content.file";
    public static final String FILE_CONTENT_LAST_AUTO_BACKUP_TIME =
            "cubism.auto-backup.file-content.last-auto-backup-time";
    public static final String FILE_CONTENT_LAST_SAVED_TIME = "cubism.auto-backup.file-content.last-saved-time";
    public static final String FILE_CONTENT_MODIFIED_AFTER_SAVING =
            "cubism.auto-backup.file-content.modified-after-saving";
    public static final String FILE_CONTENT_SET_LAST_AUTO_BACKUP_TIME =
            "cubism.auto-backup.file-content.set-last-auto-backup-time";
    /**
     * Getter and setter keys come in pairs: get-interval-minute with set-interval-minute,
     * get-max-mb with set-max-mb, and is-enabled with set-enabled. The pairing exists only in the
     * names.
     */
    public static final String GET_INTERVAL_MINUTE = "cubism.auto-backup.get-interval-minute";
    public static final String GET_MAX_MB = "cubism.auto-backup.get-max-mb";
    public static final String IS_ENABLED = "cubism.auto-backup.is-enabled";
    public static final String MANAGER_CLASS = "cubism.auto-backup.manager.class";
    public static final String MANAGER_INSTANCE = "cubism.auto-backup.manager.instance";
    public static final String SCENE_DOCS = "cubism.auto-backup.scene-docs";
    public static final String SET_ENABLED = "cubism.auto-backup.set-enabled";
    public static final String SET_INTERVAL_MINUTE = "cubism.auto-backup.set-interval-minute";
    public static final String SET_MAX_MB = "cubism.auto-backup.set-max-mb";
    public static final String UPDATE = "cubism.auto-backup.update";

    /**
     * The private constructor blocks instances, because the class only holds constants.
     */
    private AutoBackupAliases() {
    }

    /**
     * Set.of throws IllegalArgumentException on a duplicate, so two constants with equal text
     * would make class initialization fail. Every constant above appears here, and a new key must
     * be added in both places to be part of ALL. Iteration order of the set is unspecified, and
     * contains(null) throws NullPointerException.
     */
    public static final Set<String> ALL = Set.of(
            APP_CONTROLLER_CLASS,
            APP_CONTROLLER_GET_COMPLETE_PACK,
            APP_CONTROLLER_INSTANCE,
            ATTACH_PACK,
            BACKUP_DIR,
            COMPLETE_PACK_CLASS,
            COMPLETE_PACK_FILE_CONTENTS,
            DOCUMENT_UID_MODELING,
            DOCUMENT_UID_SCENE,
            FILE_CONTENT_CLASS,
            FILE_CONTENT_FILE,
            FILE_CONTENT_LAST_AUTO_BACKUP_TIME,
            FILE_CONTENT_LAST_SAVED_TIME,
            FILE_CONTENT_MODIFIED_AFTER_SAVING,
            FILE_CONTENT_SET_LAST_AUTO_BACKUP_TIME,
            GET_INTERVAL_MINUTE,
            GET_MAX_MB,
            IS_ENABLED,
            MANAGER_CLASS,
            MANAGER_INSTANCE,
            SCENE_DOCS,
            SET_ENABLED,
            SET_INTERVAL_MINUTE,
            SET_MAX_MB,
            UPDATE);
}
