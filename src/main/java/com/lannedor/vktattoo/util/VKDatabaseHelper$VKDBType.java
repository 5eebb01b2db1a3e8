package com.lannedor.vktattoo.util;

/**
 * County selects the country lookup and City the city lookup in VKDBTask.
 */
enum VKDatabaseHelper$VKDBType{
        County,
        City
    }
