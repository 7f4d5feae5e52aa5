// Stand-in for the content library the lesson page calls (Co.DomEvents, Co.Tools and the glossary
// pop-up): only the members the page's script uses.
var Co = {
    DomEvents: {
        // "domload" fires when the DOM is parsed, other names are the element's own events.
        AddListener: function (target, name, handler) {
            var event = name === "domload" ? "DOMContentLoaded" : name;
            var node = name === "domload" ? document : target;
            var listener = function (ev) { return handler.call(target, ev); };
            node.addEventListener(event, listener);
            (target.coListeners = target.coListeners || {})[name] = listener;
            return listener;
        },
        HasListener: function (target, name) {
            return !!(target.coListeners && target.coListeners[name]);
        }
    },
    Tools: {
        GetElementsByClassName: function (className, tagName, parentNode) {
            var all = (parentNode || document).getElementsByTagName(tagName || "*");
            return Array.prototype.filter.call(all, function (n) { return n.classList.contains(className); });
        },
        Content: {
            Glossary: {
                ActiveObject: ".co_glossary_active",
                // Shows the element's glossary text (its title or data-glossary) in a box below it.
                Show: function (element) {
                    Co.Tools.Content.Glossary.Hide();
                    var text = element.getAttribute("data-glossary") || element.getAttribute("title");
                    if (!text) return;
                    var box = document.createElement("div");
                    box.className = "co_glossary_container";
                    box.textContent = text;
                    element.classList.add("co_glossary_active");
                    element.parentNode.insertBefore(box, element.nextSibling);
                },
                Hide: function () {
                    $j(".co_glossary_container").remove();
                    $j(".co_glossary_active").removeClass("co_glossary_active");
                }
            }
        }
    }
};
