package app.push3;

public enum Region {
    China,
    Global,
    Europe,
    Russia,
    India;
}
