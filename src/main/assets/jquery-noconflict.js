// Gives jQuery the name the lesson page uses, $j, and hands $ back.
var $j = jQuery.noConflict();
