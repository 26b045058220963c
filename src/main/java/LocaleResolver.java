import java.io.InputStream;

public final class LocaleResolver
{
	/**
	 * Поиск доступной локали, начиная с наиболее приоритетной.
	 * @return Путь к файлу найденной локали, начинающийся с символа "/", или null, если все локали недоступны.
	 */
	public static final String findLocale()
	{
		String locale = null;
		try
		{
			String localeId = System.getProperty("microedition.locale");
			if (localeId == null) localeId = "";
			// For a locale id of "ru-RU", the candidates are "/locale.ru-RU", "/locale.ru" and
			// "/locale.en", tried in that order.
			String[] localeFiles = new String[] { "/locale." + localeId, "/locale." + localeId.substring(0, Math.min(2, localeId.length())), "/locale.en" };
			InputStream is = null;
			int index = 0;
			while (is == null && index < localeFiles.length)
				is = Class.forName("java.lang.Class").getResourceAsStream(localeFiles[index++]);
			// If no file exists, is stays null. The exception this raises is caught, and the
			// method returns null.
			is.close();
			locale = localeFiles[index - 1];
		}
		catch (Exception exc) {}
		return locale;
	}
}
