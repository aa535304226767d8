package fr.jaldeza.app

// The two versions of the PC-ECG500 card name the same actions differently; each name points at
// the one class that does the job.

/** "RELEVER LES ECG" in the newer card. */
internal typealias ImportEcgPagesAction = ImportReceivedEcgReportsAction

internal typealias PhotosScreenImportLabel = EcgImportButtonLabel

internal typealias PhotosScreenPasswordAction = ShowEcgPasswordConfigAction

internal typealias PhotosScreenSettingsAction = ShowEcgSettingsAction

internal typealias PhotosScreenStartAction = PrepareEcgImportAction
