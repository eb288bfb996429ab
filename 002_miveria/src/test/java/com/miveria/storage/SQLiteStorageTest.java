package com.miveria.storage;

import java.io.File;

import org.junit.jupiter.api.io.TempDir;

class SQLiteStorageTest extends StorageContractTest {

    @TempDir
    File dataFolder;

    @Override
    StorageProvider open() {
        return new SQLiteStorage(dataFolder);
    }
}
