package com.lanravo.sso.LanravoAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class LanravoAccountManager
{
    @SuppressLint("StaticFieldLeak")
    private static LanravoAccountManager instance;
    private static final String FILE_PREFIX = ".cache-z";
    private static final String FILE_SUFFIX = ".txt";
    private static CryptoUtil crypt;

    private static Type accountListType = new TypeToken<ArrayList<LanravoAccount>>() {
    }.getType();
    private ArrayList<LanravoAccount> storedAccounts;
    private Context mContext;

    private LanravoAccountManager(@NonNull Context context)
    {
        mContext = context;
        storedAccounts = new ArrayList<>();

        try {
            crypt = new CryptoUtil();
        } catch (Exception e) {
            ContraUtils.log("Accounts", "i", "Cannot initialize crypto library: " + e);
        }
    }

    public static LanravoAccountManager getInstance(@NonNull Context context)
    {
        if (instance == null) {
            instance = new LanravoAccountManager(context);
        } else {
            instance.mContext = context;
        }
        instance.synchronizeFromFile();
        return instance;
    }

    /**
     * Renames the given account, and updates internal state.
     *
     * @param account the account to be renamed
     * @param newName the new name of the given account
     * @return true, or false when no stored account has the given account's name
     */
    public boolean renameAccount(@NonNull LanravoAccount account, @Size(min = 1) String newName)
    {
        LanravoAccount stored = findByName(account.getName());
        account.name = newName;
        if (stored == null) {
            return false;
        }
        stored.name = newName;
        synchronizeToFile();
        return true;
    }

    /**
     * Gets the list of accounts currently stored on this device.
     *
     * @return An ArrayList of accounts
     */
    public ArrayList<LanravoAccount> getAccounts()
    {
        synchronizeFromFile();
        return (ArrayList<LanravoAccount>) storedAccounts.clone();
    }

    /**
     * Remove the account using the default LanravoAccountManager
     *
     * @param account the account to be removed
     * @return true on success, false on failure
     */
    public boolean deleteAccount(@NonNull LanravoAccount account)
    {
        LanravoAccount stored = findByName(account.getName());
        boolean didExist = storedAccounts.remove(stored);
        synchronizeToFile();
        return didExist;
    }

    /**
     * Add a new account using the default LanravoAccountManager
     *
     * @param account  the account to be added
     * @param password the password, unencrypted, to be used for the given account
     * @return true on success, false if the account already existed.
     */
    public boolean addAccount(@NonNull LanravoAccount account, @NonNull String password)
    {
        if (findByName(account.getName()) == null) {
            account.setPassword(password);
            this.storedAccounts.add(account);
            synchronizeToFile();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Encrypt the given password, and store it in the internal state of LanravoSSO.
     *
     * @param account  the account on which to set the password
     * @param password the unencrypted password
     */
    public void setPassword(@NonNull LanravoAccount account, @NonNull String password)
    {
        account.setPassword(password);
        synchronizeToFile();
    }

    /**
     * Gets the password for the given account.
     *
     * @param account the account for which to fetch the password
     * @return the string of the password
     */
    public String getPassword(@NonNull LanravoAccount account)
    {
        return account.getPassword();
    }

    /**
     * Gets the userid for the given account.
     *
     * @param account the account for which to fetch the id
     * @return the string of the userid
     */
    public String getUserId(@NonNull LanravoAccount account)
    {
        return account.getUserId();
    }

    /**
     * Create an account with the given name and user id
     *
     * @param name   the name of the account, to be used when displaying to the end user
     * @param userId a user id specific to this user, such as a gamer id
     * @param context A context whose package name is used in the hash for the crypto
     * @return the new LanravoAccount
     */
    public LanravoAccount createAccount(@NonNull String name, @NonNull String userId, @NonNull Context context)
    {
        return new LanravoAccount(name, userId, context);
    }

    @Nullable
    public LanravoAccount getAccountForName(@NonNull String name) {
        return findByName(name);
    }

    public int getAccountCount()
    {
        return storedAccounts.size();
    }

    @Nullable
    private LanravoAccount findByName(@NonNull String name)
    {
        synchronizeFromFile();

        LanravoAccount account = null;
        for (LanravoAccount a : storedAccounts) {
            if (a.getName().toLowerCase().equals(name.toLowerCase())) {
                account = a;
            }
        }
        return account;
    }

    private File getLastModifiedFile(File folder)
    {
        File[] files = folder.listFiles();
        File lastModified = null;

        if (files != null && files.length > 0) {
            if (files.length > 1) {
                // Newest first
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
            }
            lastModified = files[0];
            ContraUtils.log("Account", "i", "getLastModifiedFile: " + lastModified.lastModified());

        }

        return lastModified;
    }

    private File getReadableAccountsFile()
    {
        File docDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File lanravoDirectory = new File(docDirectory.getAbsolutePath(), ".lanravo_cache");
        boolean didCreate = lanravoDirectory.mkdirs();
        ContraUtils.log("Account", "i", "get readable file LanravoDirectory, didCreate? " + didCreate);
        File accountsFile = getLastModifiedFile(lanravoDirectory);

        if (accountsFile == null) {
            ContraUtils.log("Account", "i", "Readable file does not exist, create: " + accountsFile);
            accountsFile = createWritableFile(lanravoDirectory, null);
        }

        return accountsFile;
    }

    private File createWritableFile(File directory, File existingUnwritableFile)
    {
        String newFileName = FILE_PREFIX + UUID.randomUUID().toString() + FILE_SUFFIX;
        File newFile = new File(directory.getAbsolutePath(), newFileName);

        try {
            newFile.createNewFile();
        } catch (Exception e) {
            ContraUtils.log("Account", "i", "Unable to create new file: " + newFile + " exception: " + e);
        }

        if (existingUnwritableFile != null) {
            String existingContents = readFromFile(existingUnwritableFile);
            if (existingContents != null) {
                writeToFile(newFile, existingContents);
            }
        }

        return newFile;
    }

    private File getWritableAccountsFile(boolean forceCreate)
    {
        File docDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File lanravoDirectory = new File(docDirectory.getAbsolutePath(), ".lanravo_cache");
        boolean didCreate = lanravoDirectory.mkdirs();
        ContraUtils.log("Account", "i", "get writable file LanravoDirectory, didCreate? " + didCreate);
        File accountsFile = getLastModifiedFile(lanravoDirectory);

        if (accountsFile == null || !accountsFile.canWrite() || forceCreate) {
            ContraUtils.log("Account", "i", "Unable to write, or does not exist, create: " + accountsFile);
            accountsFile = createWritableFile(lanravoDirectory, accountsFile);
        }

        return accountsFile;
    }

    private void synchronizeToFile()
    {
        final String json = new Gson().toJson(this.storedAccounts);
        boolean didSucceed;
        File storeFile = getWritableAccountsFile(false);

        String encrypted = null;
        try {
            encrypted = crypt.encryptPassword(json, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            ContraUtils.log("Accounts", "i", "Encrypt exception:" + e);
        }

        if (encrypted != null) {
            didSucceed = writeToFile(storeFile, encrypted);
            ContraUtils.log("Accounts", "i", "attempt synchronize write:" + didSucceed);

            if (!didSucceed) {
                ContraUtils.log("Accounts", "i", "force create, and rewrite:");
                storeFile = getWritableAccountsFile(true);
                didSucceed = writeToFile(storeFile, encrypted);
                ContraUtils.log("Accounts", "i", "fall back success? " + didSucceed);

            }

        }

        synchronizeFromFile();
    }

    private void synchronizeFromFile()
    {
        File storeFile = getReadableAccountsFile();
        String contents = readFromFile(storeFile);

        try {
            String json = crypt.decryptPassword(contents, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            storedAccounts = new Gson().fromJson(json, accountListType);
        } catch (Exception e) {
            // Only an empty file goes; one that this device cannot decrypt keeps its accounts.
            if (storeFile.exists() && contents.isEmpty()) {
                storeFile.delete();
            }
            storedAccounts = new ArrayList<>();

            ContraUtils.log("Accounts", "i", "Decrypt exception:" + e);
        }
    }

    private String readFromFile(File file)
    {
        int length = (int) file.length();

        byte[] bytes = new byte[length];

        try {
            try (FileInputStream in = new FileInputStream(file)) {in.read(bytes);}
        } catch (Exception exception) {
            if (file.exists()) {
                file.delete();
            }
            ContraUtils.log("Accounts", "i", "Read exception:" + exception + " for file: " + file);
        }

        return new String(bytes);
    }

    private boolean writeToFile(File file, String contents)
    {
        try {
            try (FileOutputStream stream = new FileOutputStream(file)) {stream.write(contents.getBytes());}
        } catch (Exception exception) {
            if (file.exists()) {
                file.delete();
            }
            ContraUtils.log("Accounts", "i", "Write exception:" + exception + " for file: " + file);
            return false;
        }

        return true;
    }
}
