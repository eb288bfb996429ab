/*
 * Supplies the SQLite backend to the contract tests, and checks that the lowercase type still
 * resolves to SQLiteStorage.
 */
package com.miveria.storage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class SQLiteStorageTest extends StorageContractTest {

    @Override
    StorageProvider open() throws Exception {
        return assertInstanceOf(SQLiteStorage.class, fromConfig("storage:\n  type: sqlite\n"));
    }
}
